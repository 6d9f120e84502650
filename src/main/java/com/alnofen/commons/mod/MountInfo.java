/*
 * Pairs a mod file with its mount point immutably; Lombok @Value generates the constructor,
 * getters and equality.
 */
package com.alnofen.commons.mod;

import lombok.Value;

/** A mod mount: the file or folder of the mod mounted at a path of the game's virtual file system. */
@Value
public class MountInfo {
  String file;
  String mountPoint;
}
