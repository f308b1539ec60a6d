/*
 * Bundles a source path and a rel path into one immutable value.
 */
package org.cyrafen.controller;

import java.nio.file.Path;

record Job(Path src, Path rel) {}
