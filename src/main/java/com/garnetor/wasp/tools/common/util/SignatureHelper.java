package com.garnetor.wasp.tools.common.util;

/**
 * Signature helper of the tools; the same as com.garnetor.util.SignatureHelper.
 */
public class SignatureHelper extends com.garnetor.util.SignatureHelper {
}
