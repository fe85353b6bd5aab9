/*
 * Command-line tool that writes one holder source file for the single value type left after option
 * parsing. Each short and long option pair maps to an option__ handler that stores a setting in an
 * instance field. generateHolder then copies those fields into a HolderGenerator and has it write
 * the file. Help, bad options, unknown types, a wrong argument count and predefined JAX-RPC types
 * all exit with -1.
 */
package com.garnetor.wasp.tools.holder;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.tools.common.CarefulFileCompilerIO;
import org.garnetor.wasp.tools.common.FileExistsException;
import org.garnetor.wasp.tools.holder.HolderGenerator;
import org.garnetor.wasp.tools.holder.HolderGeneratorFactory;
import org.ixretia.getopt.manager.GetoptManager;

/**
 * Main holder tool class.
 */
public class Main {

  private static ResourceBundle bundles = PropertyResourceBundle.getBundle("com/garnetor/wasp/tools/holder/res/MessagesBundle",
      Locale.getDefault());

  /** Full name of holder class, could be short or fully qualified name. */
  private String className = "";

  /** Directory where holder source would lie. */
  private String directory = ".";

  /** Binary value holder type. */
  private int holderType = HolderGeneratorImpl.HOLDER_TYPE_INOUT;

  /** Flag saying if existing holder would be overwritten. */
  private boolean force = false;

  /**
   * The main method.
   */
  public static void main(String[] args) {
    Main main = new Main();
    GetoptManager getoptManager = new GetoptManager("HolderGenerator", args, main, "option__ErrorHandler");
    // 2 = option takes an argument, 0 = option takes no argument
    getoptManager.addOption('c', GetoptManager.REQUIRED_ARGUMENT, "option__ClassName");
    getoptManager.addOption("class-name", GetoptManager.REQUIRED_ARGUMENT, "option__ClassName");
    getoptManager.addOption('d', GetoptManager.REQUIRED_ARGUMENT, "option__OutputDir");
    getoptManager.addOption("output-dir", GetoptManager.REQUIRED_ARGUMENT, "option__OutputDir");
    getoptManager.addOption('t', GetoptManager.REQUIRED_ARGUMENT, "option__Type");
    getoptManager.addOption("type", GetoptManager.REQUIRED_ARGUMENT, "option__Type");
    getoptManager.addOption('h', GetoptManager.NO_ARGUMENT, "option__Help");
    getoptManager.addOption("help", GetoptManager.NO_ARGUMENT, "option__Help");
    getoptManager.addOption('f', GetoptManager.NO_ARGUMENT, "option__Force");
    getoptManager.addOption("force", GetoptManager.NO_ARGUMENT, "option__Force");
    String[] remainingArgs = getoptManager.process();
    // The exit happens inside option__Help, so remainingArgs[0] below is reached only with exactly
    // one argument.
    if (remainingArgs.length != 1) {
      System.out.println("ERROR: Value to create holder for wasn't specified\n");
      main.option__Help(null);
    }

    try {
      main.generateHolder(remainingArgs[0]);
    } catch (RuntimeWrappedException e) {
      // Only a FileExistsException cause becomes a plain message with exit status 1; any other
      // cause, or a missing one, is rethrown.
      if (e.getRootException() != null) {
        if (e.getRootException() instanceof FileExistsException) {
          System.err.println(e.getMessage());
          System.exit(1);
        } else {
          throw e;
        }
      } else {
        throw e;
      }
    }
  }

  /**
   * Registered as the parser's error handler; it prints the help to standard output, whereas
   * option__Help uses standard error.
   */
  public void option__ErrorHandler(int returnVal, int optopt) {
    System.out.println(bundles.getString("holdergenerator.help"));
    System.exit(-1);
  }

  public void option__ClassName(String value) {
    this.className = value;
  }

  public void option__OutputDir(String value) {
    String slash = File.separator;
    // Appends the separator only when it is missing: on '/' systems 'gen' becomes 'gen/', and
    // 'gen/' stays as it is.
    this.directory = value.endsWith(slash) ? value : value + slash;
  }

  public void option__Type(String value) {
    // Case is ignored, so 'OUT' selects HOLDER_TYPE_OUT.
    if ("inout".equalsIgnoreCase(value)) {
      holderType = HolderGeneratorImpl.HOLDER_TYPE_INOUT;
    } else if ("out".equalsIgnoreCase(value)) {
      holderType = HolderGeneratorImpl.HOLDER_TYPE_OUT;
    } else {
      System.out.println("Unknown choice for 'type' option: " + value);
      option__Help(null);
    }
  }

  public void option__Help(String value) {
    System.err.println(bundles.getString("holdergenerator.help"));
    System.exit(-1);
  }

  public void option__Force(String value) {
    this.force = true;
  }


  /** Generates holder class. */

  public void generateHolder(String valueToCreateHolderFor) {
    HolderGenerator factory = HolderGeneratorFactory.newHolderGenerator();

    // A type with a predefined JAX-RPC holder only gets a notice naming that holder, and nothing
    // is written.
    String jaxRPCHolderClassName = factory.getJAXRPCHolder(valueToCreateHolderFor);
    if (jaxRPCHolderClassName != null) {
      System.out.println(MessageFormat.format(bundles.getString("holdergenerator.jaxrpc.holder"), jaxRPCHolderClassName));
      System.exit(-1);
    }

    // All three setters must run before generateHolder. With HolderGeneratorImpl an empty
    // className makes it derive the name, so 'com.x.Foo' gives 'FooHolder'.
    factory.setClassName(className);
    factory.setHolderType(holderType);
    // The output directory is '.' unless -d was given, and force comes from -f/--force.
    factory.setCompilerIO(new CarefulFileCompilerIO(new File(directory), force));

    String holderFileName = factory.generateHolder(valueToCreateHolderFor);
    // With HolderGeneratorImpl this is the bare file name, such as 'FooHolder.java', without the
    // directory.
    System.out.println("Holder has been successfully generated: " + holderFileName);
  }
}
