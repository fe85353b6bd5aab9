/*
 * Supplies HolderGeneratorImpl as the concrete HolderGenerator through the factory's protected
 * instance hook, creating a new generator on each call.
 */
package com.garnetor.wasp.tools.holder;

import org.garnetor.wasp.tools.holder.HolderGenerator;
import org.garnetor.wasp.tools.holder.HolderGeneratorFactory;

/**
 * Holder factory implementation.
 */
public class HolderGeneratorFactoryImpl extends HolderGeneratorFactory {

  /**
   * Returns implementation of HolderGenerator.
   */
  protected HolderGenerator getHolderGeneratorInstance() {
    return new HolderGeneratorImpl();
  }
}
