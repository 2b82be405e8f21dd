package com.melnevex.tech.volt;

/**
 * Minimal public facade: sources in, {@link Closure} out.
 */
public final class Volt {

   public static final String VERSION = "1.0";

   private Volt() {}

   /** Compile one source as a single unit. */
   public static Closure compile(String source, String chunk) {
      // Top-level code captures nothing, so it gets an empty upvalue array.
      return new Closure(Compiler.compile(source, chunk, false), new Cell[0]);
   }

   /** Compile a REPL line. */
   public static Closure compileRepl(String source, String chunk) {
      // This is the same as compile but with the REPL flag set for the compiler.
      return new Closure(Compiler.compile(source, chunk, true), new Cell[0]);
   }
}
