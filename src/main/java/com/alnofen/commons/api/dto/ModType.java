/*
 * The two kinds of mod, held in ModVersion's type field.
 */
package com.alnofen.commons.api.dto;

/** The kind of a mod: a user interface mod or a simulation mod. */
public enum ModType {
  UI, SIM
}
