/*
 * Serializable holder that accepts only a null code source: a non-null CodeSource in the
 * constructor throws, and toCodeSource always returns null.
 */
package com.ixretia.wasp.admin.security;

import java.io.Serializable;
import java.security.CodeSource;

public class WrappedCodeSource implements Serializable {
   public WrappedCodeSource() {
   }

   public WrappedCodeSource(CodeSource codeSource) {
      if (codeSource != null) {
         throw new RuntimeException("Only null codeSouce supported");
      }
   }

   public CodeSource toCodeSource() {
      return null;
   }
}
