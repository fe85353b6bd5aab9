package org.ixretia.wasp.dd;

/**
 * A deployment descriptor version. It follows the scheme defined in
 * the version document.
 *
 * <pre>
 *   &lt;version-string&gt;::&lt;greater or equals then&gt;::&lt;less then&gt;:&lt;defaults&gt;::&lt;service-restructuring policy&gt;::&lt;processor class&gt;
 * </pre>
 *
 */

public interface Version {

  /**
   * Sets the version string from which decscriptor was read
   *
   * @param versionString  the version string
   */
  public void setVersionString(String versionString);

  /**
   * Returns the version string from which decscriptor was read
   *
   * @return the version string
   */
  public String getVersionString();

  /**
   * Test if the version object is greater or equal then given version.
   *
   * @param ver the version object which is compared with this one.
   * @return <code>true</code> if this version is greater or equals then <code>ver</code>
   */
  public boolean greaterOrEqualThan(Version ver);

}
