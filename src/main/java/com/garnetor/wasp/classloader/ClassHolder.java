/*
 * Pairs the raw bytes of a class with the Resource they were read from; the array is stored and
 * returned as passed, without copying.
 */
package com.garnetor.wasp.classloader;

public class ClassHolder {
  Resource classResource;
  byte[] classBytes;
  
  public ClassHolder(byte[] classBytes, Resource classResource) {
    this.classResource = classResource;
    this.classBytes = classBytes;
  }
  
  public Resource getClassResource() {
    return classResource;
  }
  
  public byte[] getClassBytes() {
    return classBytes;
  }
}
