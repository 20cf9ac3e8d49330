/*
 * Finds the directory the main classes were loaded from and turns each .class file under it into a
 * class name. It then loads and initialises every one, collecting each failure so a single run
 * reports all of them.
 */
package com.solvero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every class of the build loads and initialises, with the packed string tables empty. */
class ClassLoadingTest {

  @Test
  void everyClassLoadsAndInitialises() throws Exception {
    Path root = Paths.get(com.solvero.mail.Emailchemy.class.getProtectionDomain()
        .getCodeSource().getLocation().toURI());
    List<String> names = new ArrayList<>();
    try (Stream<Path> files = Files.walk(root)) {
      files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
        String name = root.relativize(p).toString().replace('/', '.');
        names.add(name.substring(0, name.length() - ".class".length()));
      });
    }
    // A jar or a wrong location yields few or no class files; this floor stops an empty walk from
    // passing.
    assertTrue(names.size() > 50, "classes found: " + names.size());

    List<String> failed = new ArrayList<>();
    ClassLoader loader = getClass().getClassLoader();
    for (String name : names) {
      try {
        Class.forName(name, true, loader);
      } catch (Throwable t) {
        failed.add(name + ": " + t);
      }
    }
    assertEquals(List.of(), failed);
  }
}
