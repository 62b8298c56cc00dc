/*
 * Loads and initialises every compiled class whose package directory also exists under
 * src/main/java. Any class whose static initialisation throws therefore fails the test.
 */
package com.intellij.platform.split.connection

import java.io.File
import kotlin.test.Test
import kotlin.test.assertTrue

class ClassLoadingTest {
  /** Every class compiled from src/main/java initialises, string tables included. */
  @Test
  fun everyMainClassLoads() {
    val sources = File("src/main/java")
    // The compiled main classes are expected in a directory named classes, next to the location of
    // the test code.
    val classes = File(javaClass.protectionDomain.codeSource.location.toURI()).resolveSibling("classes")
    val names = classes.walk()
      .filter { it.extension == "class" && File(sources, it.parentFile.relativeTo(classes).path).isDirectory }
      .map { it.relativeTo(classes).path.removeSuffix(".class").replace(File.separatorChar, '.') }
      .toList()
    // The floor of 100 stops an empty walk from passing without checking anything.
    assertTrue(names.size > 100, "found ${names.size} classes")
    for (name in names) Class.forName(name, true, javaClass.classLoader)
  }
}
