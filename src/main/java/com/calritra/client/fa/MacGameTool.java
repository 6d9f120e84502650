/*
 * Forwards its arguments unchanged to com.alnofen.client.fa.MacGameTool.main.
 */
package com.calritra.client.fa;

public final class MacGameTool {

  private MacGameTool() {
  }

  public static void main(String[] args) throws Exception {
    com.alnofen.client.fa.MacGameTool.main(args);
  }
}
