package com.garnetor.wasp.tools.holder;

import com.garnetor.wasp.serialization.JaxRPC;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.tools.holder.HolderGenerator;

/**
 * Holder generator implementation.
 */
public class HolderGeneratorImpl implements HolderGenerator {

  /**
   * Only HOLDER_TYPE_OUT is checked in generateHolder; any other value, including unknown ones,
   * yields an inout holder.
   */
  public static final int HOLDER_TYPE_INOUT = 0;
  public static final int HOLDER_TYPE_OUT = 1;

  private static final String HOLDER_INOUT_IFACE = "org.garnetor.wasp.types.Holder";
  private static final String HOLDER_OUT_IFACE = "org.garnetor.wasp.types.OutHolder";


  private static ResourceBundle bundles = PropertyResourceBundle.getBundle("com/garnetor/wasp/tools/holder/res/MessagesBundle",
      Locale.getDefault());

  /** Full name of holder class, could be short or fully qualified name. */
  private String className = "";

  /** Package name of holder. */
  private String packageName = "";

  /** Binary value holder type. */
  private int holderType = 0;

  /** For generation of new holder source. */
  private CompilerIO compilerIO = null;


  public void setCompilerIO(CompilerIO iO) {
    this.compilerIO = iO;
  }

  /**
   * Sets the class name. Fully qualified class name is separated into package name
   * and class name.
   *
   */
  public void setClassName(String className) {
    // The last dot splits the name, so "a.b.FooHolder" gives package "a.b" and class "FooHolder";
    // with no dot the package is cleared.
    int dot = className.lastIndexOf('.');
    if (dot == -1) {
      packageName = "";
      this.className = className;
    } else {
      packageName = className.substring(0, dot);
      this.className = className.substring(dot + 1);
    }
  }

  /**
   * If value is:
   * <ul>
   * <li> HOLDER_TYPE_INOUT - generates name#Holder that implements
   * org.garnetor.wasp.types.Holder interface
   * <li> HOLDER_TYPE_OUT - generates name#Holder that implements
   * org.garnetor.wasp.types.OutHolder interface
   * </ul>
   */
  public void setHolderType(int type) {
    this.holderType = type;
  }

  /**
   * Checks if typeName is one of JAX-RPC predefined holder type and if so
   * returns correct fully qualified holder type name.
   * @return fully qualified name of the holder
   */
  public String getJAXRPCHolder(String typeName) {
    return JaxRPC.getJAXRPCHolderType(typeName);
  }

  /** Generates holder class. */

  public String generateHolder(String valueType) {
    // With no class name set, it is derived from the simple name of the value type, e.g.
    // "java.lang.String" gives "StringHolder". The derived name stays set on this instance.
    if (className.length() == 0) {
      className = valueType.substring(valueType.lastIndexOf('.') + 1) + "Holder";
    }

    try {
      String holderIface;
      if (holderType == HOLDER_TYPE_OUT) {
        holderIface = HOLDER_OUT_IFACE;
      } else {
        holderIface = HOLDER_INOUT_IFACE;
      }

      StringBuffer holderStr = new StringBuffer();
      // The package declaration is emitted only when a package was given, so a short class name
      // produces a class in the default package.
      if (packageName.length() > 0) {
        holderStr.append(
            MessageFormat.format(bundles.getString("holdergenerator.template.package"),
                packageName)
        );
      }

      holderStr.append(
          MessageFormat.format(bundles.getString("holdergenerator.template.class"),
          className, holderIface, valueType)
      );

      // The file name carries no package directories; the writer is given only "Name.java"
      // relative to its own base.
      String completeFileName = className + ".java";

      // Closing after flush ends this generator's use of the writer; a second generateHolder call
      // asks compilerIO for a new one.
      PrintWriter pWriter = compilerIO.getWriter(completeFileName);
      pWriter.print(holderStr.toString());
      pWriter.flush();
      pWriter.close();

      return completeFileName;
    } catch (Exception e) {
      // Every failure, including one from the writer, is wrapped unchecked so callers can inspect
      // the root exception.
      throw new RuntimeWrappedException(e);
    }
  }
}
