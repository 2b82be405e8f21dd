package com.melnevex.tech.volt;

/**
 * A Volt-level runtime error: a script-level fact (type mismatch, division by zero, index out
 * of range, a limit) that the surrounding {@code try} block can catch. Carries a plain-English
 * message, described as {@code name:line: message}.
 */
public final class VoltException extends RuntimeException {

   private final int line;

   /** Source chunk ("script name") where the error was raised. */
   private final String chunk;

   /** The value thrown as the {@code catch} variable; for {@code throw}n non-strings it is the
    *  original (preserved) value. */
   private final transient Object value;

   /**
    * The message itself becomes the value that catch sees.
    */
   public VoltException(String message, int line) {
      this(message, line, null, message);
   }

   public VoltException(String message, int line, String chunk, Object value) {
      // Suppression and the stack trace are turned off, which makes throwing cheap for errors the
      // script can catch.
      super(message, null, false, false);
      this.line = line;
      this.chunk = chunk;
      this.value = value;
   }

   public int line() {
      return line;
   }

   public String chunk() {
      return chunk;
   }

   public Object value() {
      return value;
   }

   /** "<chunk>:<line>: <message>", omitting the parts that are unknown. */
   public String describe() {
      StringBuilder out = new StringBuilder();
      // An empty chunk is treated like a missing one, so the leading "chunk:" is left out.
      if (chunk != null && !chunk.isEmpty()) {
         out.append(chunk).append(':');
      }
      if (line > 0) {
         out.append(line).append(": ");
      } else if (chunk != null && !chunk.isEmpty()) {
         out.append(' ');
      }
      out.append(getMessage());
      return out.toString();
   }

   /** A copy attributed to another chunk/line where this one has none. */
   VoltException at(String chunkName, int atLine) {
      // Existing attribution wins: the given chunk and line only fill in what is missing.
      return new VoltException(getMessage(), line > 0 ? line : atLine,
            chunk != null ? chunk : chunkName, value);
   }
}
