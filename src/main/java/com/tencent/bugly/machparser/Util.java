/*
 * The Mach-O parser's byte-array and stream helpers: the same ones as the ELF parser's, shared by
 * inheritance rather than written twice.
 */
package com.tencent.bugly.machparser;

public class Util extends com.tencent.bugly.elfparser.Util {
}
