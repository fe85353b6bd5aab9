/*
 * Finds the operation in a WSDL binding that matches an abstract operation by name and by input
 * and output names, returning the first match.
 */
package com.garnetor.wasp;

import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Input;
import javax.wsdl.Operation;
import javax.wsdl.Output;

public class BindingHelper {
   public static BindingOperation getBindingOperation (Binding binding, Operation operation) {
      List bindingOperations = binding.getBindingOperations();
      Input oi = operation.getInput();
      Output oo = operation.getOutput();
      for (Iterator i = bindingOperations.iterator(); i.hasNext();) {
         BindingOperation bo = (BindingOperation)i.next();
         if (bo.getName().equals(operation.getName())) {
            BindingInput boi = bo.getBindingInput();
            // Presence must agree; an unnamed binding input matches any input, while binding input
            // "b" against operation input "a" skips this candidate.
            if (boi != null ? (oi == null || (boi.getName() != null && (oi.getName() == null || !boi.getName().equals(oi.getName()))))
                            : (oi != null) ) continue;
            BindingOutput boo = bo.getBindingOutput();
            // Applies the same presence and name rule to the output side.
            if (boo != null ? (oo == null || (boo.getName() != null && (oo.getName() == null || !boo.getName().equals(oo.getName()))))
                            : (oo != null) ) continue;
            return bo;
         }
      }
      // Null when nothing matched, including an empty binding.
      return null;
   }
}
