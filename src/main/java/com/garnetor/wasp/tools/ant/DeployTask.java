/*
 * Ant task that deploys a service through CmdDeployTool. Setters store the task attributes in
 * fields. toArgs turns those fields into a command-line argument array. processWaspTool checks
 * that a jar or a class is given, and for the class route that a service path is set. It then logs
 * the arguments with the password masked and passes them to CmdDeployTool.processArguments. Any
 * failure is printed to standard error and rethrown as a BuildException.
 */
package com.garnetor.wasp.tools.ant;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.deployment.deploytool.CmdDeployTool;

import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

public class DeployTask extends Template
{
  private final static Category log = Category.getCategory("com.garnetor.wasp.tools.ant.DeployTask");
  /**
   * pathRef holds the referenced classpath, or after toArgs the merged one. path holds the nested
   * classpath element.
   */
  public Path pathRef = null;
  public Path path = null;
  public String targetURL = null;
  public String jar = null;
  public String servicePackage = null;
  public String className = null;
  public String classpath = null;
  public String servicePath = null;
  public String serviceName = null;
  public String context = null;
  public String username = null;
  public String password = null;
  public String securityProvider = null;
  public String sbs = null;
  public String ses = null;
  public String protocol = null;
  public String attachmentType = null;
  public boolean generateWsdl = true;
  public boolean disabled = false;
  public boolean redeploy = false;
  public boolean force = false;
  /**
   * Validation is on by default. Only turning it off adds an argument.
   */
  private boolean validate = true;
  /**
   * Kept as text, passed through as-is, and parsed as an int only when handling a failure.
   */
  private String verbose = null;

  protected void processWaspTool() throws BuildException {
    log.debug("DeployTask.processWaspTool start");
    try {
      // This property is set for the whole JVM and stays set after the task ends.
      System.setProperty("wasp.dontMaskPassword", "true");

      // Only a notice here. toArgs inserts the same default URL.
      if (targetURL == null) System.err.println("Using default server URL: 'http://localhost:6060'");

      if (jar == null && className == null) {
        throw new BuildException("Classname or jar file must be specified");
      }

      if (jar != null) {
        classpathRef(pathRef);
        classpath(path);

        // toArgs replaces pathRef with the merged classpath, so calling it changes the task's
        // state.
        String[] toArgsArr = toArgs();
        String line = "";
        for (int i = 0; i < toArgsArr.length; i++) {
          // the password value is masked in the debug output
          if (i > 0 && "--password".equals(toArgsArr[i - 1])) {
            line = line + "****";
          } else {
            line = line + toArgsArr[i];
          }
          line = line + " ";
        }
        log.debug("toArgs: " + line);

        CmdDeployTool.processArguments(toArgsArr);
      }
      else {
        // Class file were specified
        if (servicePath == null) {
          throw new BuildException("Service path must be specified");
        }

        classpathRef(pathRef);
        classpath(path);

        String[] toArgsArr = toArgs();
        String line = "";
        for (int i = 0; i < toArgsArr.length; i++) {
          // the password value is masked in the debug output
          if (i > 0 && "--password".equals(toArgsArr[i - 1])) {
            line = line + "****";
          } else {
            line = line + toArgsArr[i];
          }
          line = line + " ";
        }
        log.debug("toArgs: " + line);

        CmdDeployTool.processArguments(toArgsArr);
      }
    }
    catch (Exception e) {
      if (e.getMessage() != null)
        System.err.println("Exception:\n" + e.getMessage());
      if (verbose != null) {
        int verbose;
        verbose = Integer.parseInt(this.verbose);
        // The stack trace is printed when the level is above 1, or when the exception has no
        // message to show.
        if (verbose > 1 || e.getMessage() == null) {
          System.err.println("Stack trace:");
          e.printStackTrace();
        }
      }
      // The original exception is kept as the cause of the BuildException that Ant reports.
      throw new BuildException(e);
    }
    log.debug("DeployTask.processWaspTool finish");
  }


  public void setTarget(String targetURL) {
    this.targetURL = targetURL;
  }

  public void setDisabled(boolean flag) {
    this.disabled = flag;
  }

  public void setGenerateWsdl(boolean flag) {
    this.generateWsdl = flag;
  }

  public void setJarFile(String jar) {
    this.jar = jar;
  }

  public void setClass(String className) {
    this.className = className;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public void setSecurityProvider(String provider) {
    securityProvider = provider;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setSoapBindingStyle(String style) {
    // rpc, document and wrapped are accepted in any case and stored as given.
    if (!("rpc".equalsIgnoreCase(style) || "document".equalsIgnoreCase(style) || "wrapped".equalsIgnoreCase(style))) {
      throw new BuildException("Soap binding style must be either rpc or document");
    }
    this.sbs = style;
  }

  public void setAttachmentType(String type) {
    // Only mime or dime is accepted, in any case.
    if (!("mime".equalsIgnoreCase(type) || "dime".equalsIgnoreCase(type))) {
      throw new BuildException("Soap binding style must be either mime or dime");
    }
    this.attachmentType = type;
  }

  public void setSoapEncodingStyle(String style) {
    // Only literal or encoded is accepted, in any case.
    if (!("literal".equalsIgnoreCase(style) || "encoded".equalsIgnoreCase(style))) {
      throw new BuildException("Soap encoding style must be either encoded or literal");
    }
    this.ses = style;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public void setPackage(String servicePackage) {
    this.servicePackage = servicePackage;
  }

  public void setRedeploy(boolean flag) {
    log.debug("redeploy " + flag);
    this.redeploy = flag;

  }

  public void setForce(boolean flag) {
    this.force = flag;
  }


  /**
   * Order: "--deploy", "--target" and its URL, then each set option as a flag or a flag-value
   * pair, then "--classpath", and the jar last as a positional argument.
   */
  public String[] toArgs() {
    Vector retVal = new Vector();
    retVal.add("--deploy");

    // add target_url
    retVal.add("--target");
    if (targetURL != null) {
      retVal.add(targetURL);
    }
    else {
      retVal.add("http://localhost:6060");
    }

    // add other options
    if (context != null) {
      retVal.add("--context");
      retVal.add(context);
    }
    if (redeploy) retVal.add("--redeploy");
    if (force) retVal.add("--force");
    // Validation is passed only as an explicit "false", since true is the default.
    if (!validate) {
      retVal.add("--validate");
      retVal.add("false");
    }
    if (verbose != null) {
      retVal.add("--verbose");
      retVal.add(verbose);
    }
    if (sbs != null) {
      retVal.add("--soap-binding-style");
      retVal.add(sbs);
    }
    if (ses != null) {
      retVal.add("--soap-encoding-style");
      retVal.add(ses);
    }
    if (protocol != null) {
      retVal.add("--protocol");
      retVal.add(protocol);
    }
    if (attachmentType != null) {
      retVal.add("--attachment-type");
      retVal.add(attachmentType);
    }
    if (disabled) retVal.add("--disabled");
    if (username != null) {
      retVal.add("--username");
      retVal.add(username);
    }
    if (password != null) {
      retVal.add("--password");
      retVal.add(password);
    }
    if (securityProvider != null) {
      retVal.add("--security-provider");
      retVal.add(securityProvider);
    }
    if (servicePackage != null) {
      retVal.add("--package");
      retVal.add(servicePackage);
    }
    if (serviceName != null) {
      retVal.add("--service-name");
      retVal.add(serviceName);
    }
    if (className != null) {
      retVal.add("--class");
      retVal.add(className);
      // "--uri" follows "--class" when a service path is set.
      if (servicePath != null) {
        retVal.add("--uri");
        retVal.add(servicePath);
      }
    }

    // Merges the referenced and the nested classpath into a new Path.
    if (path != null) {
      // Referenced entries come first, then the nested ones. For example, a reference "a.jar" and
      // a nested "b.jar" give "a.jar" then "b.jar", joined with the platform path separator.
      if (pathRef != null) {
        Path merged = new Path(project);
        merged.append(pathRef);
        merged.append(path);
        pathRef = merged;
      }
    else pathRef = path;
    }
    

    if (pathRef != null) {
      String classpath = pathRef.toString();
      retVal.add("--classpath");
      retVal.add(classpath);
    }

    // The jar goes last, with no option name in front of it.
    if (jar != null) retVal.add(jar);
    return (String[]) retVal.toArray(new String[0]);
  }

  public void setURI(String servicePath) {
    this.servicePath = servicePath;
  }

  public void setClasspathRef(Reference ref) {
    // Each call replaces any earlier reference with a new Path that points at it.
    pathRef = new Path(project);
    pathRef.setRefid(ref);
  }

  public String toString() {
    return "DeployTask: targetURL=" + targetURL + " jar=" + jar + " className=" + className + " servicePath=" + servicePath;
  }

  private void classpathRef(Path path) {
    pathRef = path;
  }

  private void classpath(Path path) {
    this.path = path;
  }

  /**
   * Ant calls this for a nested classpath element. Each call replaces the previous path, so only
   * the last nested element is used.
   */
  public Path createClasspath() {
    path = new Path(project);
    return path;
  }

  public void setValidate(boolean flag) {
    this.validate = flag;
  }

  public void setVerbose(String level) {
    this.verbose = level;
  }
}
