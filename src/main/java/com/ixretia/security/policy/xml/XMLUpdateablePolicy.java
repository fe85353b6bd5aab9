/*
 * Keeps a principal-based security policy in memory and mirrors it to an XML file. Grants, each a
 * principal with an optional code base and a list of permissions, and named roles, each a list of
 * permissions, are read by refresh and written back in full by save after every change. Lookups
 * merge the permissions of all matching grants and, through WASPRole permissions, the permissions
 * of the named roles, following nested roles. Every public method that reads or changes the lists
 * is synchronized on the policy, and changes can first be checked against the caller's
 * permissions.
 */
package com.ixretia.security.policy.xml;

import com.ixretia.security.policy.Acl2JavaAcl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.UnresolvedPermission;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.WASPPermissions;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Updateable policy kept in an XML file:
 * <pre>
 * &lt;policy&gt;
 *   &lt;grant principal="alice" principalClass="org.garnetor.security.WASPPrincipal" codeBase="..."&gt;
 *     &lt;permission class="..." name="..." actions="..."/&gt;
 *   &lt;/grant&gt;
 *   &lt;role name="admin"&gt; &lt;permission .../&gt; &lt;/role&gt;
 * &lt;/policy&gt;
 * </pre>
 * Parameters: "wasp.policy.xml.file" (the file; without it the policy is empty and changes are
 * not kept) and "wasp.policy.xml.checkAccess" ("true": changes need ACLPermission "perm" or
 * "role" with action modify).
 */
public class XMLUpdateablePolicy extends UpdateablePolicy {

    public static final String FILE_PARAM = "wasp.policy.xml.file";
    public static final String CHECK_ACCESS_PARAM = "wasp.policy.xml.checkAccess";

    /**
     * Checked before any grant is changed; ROLE_MODIFY guards the role methods in the same way,
     * and both checks run only when checkAccess is on.
     */
    private static final ACLPermission PERM_MODIFY = new ACLPermission("perm", 2);
    private static final ACLPermission ROLE_MODIFY = new ACLPermission("role", 2);

    /** Permissions granted to one principal for one code base (null: any). */
    private static final class Grant {
        /**
         * Null matches any code base in getPrincipalPermissions, but findGrant only matches a null
         * code base to a null one.
         */
        String codeBase;
        String principalClass;
        String principalName;
        List permissions = new ArrayList();
    }

    private final File file;
    private final boolean checkAccess;
    /**
     * Replaced as a whole by refresh, so a failed parse keeps the previous lists.
     */
    private List grants = new ArrayList();
    /** role name to a list of permissions */
    private Map roles = new LinkedHashMap();

    /**
     * The constructor reads the file at once, so a file that cannot be parsed makes construction
     * fail with a RuntimeWrappedException.
     */
    public XMLUpdateablePolicy(Map params) {
        Object fileName = params.get(FILE_PARAM);
        // Without a file name the policy starts empty, save does nothing and isUpdatable answers
        // false.
        file = fileName == null ? null : new File(fileName.toString());
        // Only the exact string "true" turns checking on; a Boolean value or "TRUE" leaves it off.
        checkAccess = "true".equals(params.get(CHECK_ACCESS_PARAM));
        refresh();
    }

    public boolean isUpdatable() {
        return file != null;
    }

    public boolean isRoleManager() {
        return true;
    }

    /** Reads the policy file again. */
    public synchronized void refresh() {
        // The new grants and roles are built apart from the current ones and swapped in only after
        // the whole file has been read, so readers never see a half-read policy.
        List newGrants = new ArrayList();
        Map newRoles = new LinkedHashMap();
        // A missing or zero-length file gives an empty policy instead of a parse error.
        if (file != null && file.exists() && file.length() > 0) {
            Element root;
            try {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            } catch (Exception e) {
                throw new RuntimeWrappedException("Cannot read the policy file " + file, e);
            }
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) node;
                // Only direct children of the root are looked at; any element other than grant or
                // role, and any text or comment node, is skipped.
                if ("grant".equals(element.getTagName())) {
                    Grant grant = new Grant();
                    grant.principalName = element.getAttribute("principal");
                    grant.principalClass = attribute(element, "principalClass");
                    // A grant without principalClass stands for a WASPPrincipal, so saving writes
                    // that class name back explicitly.
                    if (grant.principalClass == null) {
                        grant.principalClass = WASPPrincipal.class.getName();
                    }
                    grant.codeBase = attribute(element, "codeBase");
                    grant.permissions = readPermissions(element);
                    newGrants.add(grant);
                } else if ("role".equals(element.getTagName())) {
                    // A second role element with the same name replaces the permissions of the
                    // first one.
                    newRoles.put(element.getAttribute("name"), readPermissions(element));
                }
            }
        }
        grants = newGrants;
        roles = newRoles;
    }

    /**
     * Unlike getAttribute, this gives null for an absent attribute, so an absent name or actions
     * reaches getPermission as null and picks a shorter constructor.
     */
    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static List readPermissions(Element parent) {
        List result = new ArrayList();
        // getElementsByTagName finds permission elements at any depth below the parent, not only
        // direct children.
        NodeList children = parent.getElementsByTagName("permission");
        for (int i = 0; i < children.getLength(); i++) {
            Element element = (Element) children.item(i);
            String className = element.getAttribute("class");
            String name = attribute(element, "name");
            String actions = attribute(element, "actions");
            Permission permission;
            try {
                // For example, class java.io.FilePermission with name "/tmp/x" and actions "read"
                // calls the (String, String) constructor; a class that cannot be loaded or built
                // leads to the catch below.
                permission = Acl2JavaAcl.getPermission(className, name, actions);
            } catch (Exception e) {
                // kept as written, so that saving the policy does not lose it
                permission = new UnresolvedPermission(className, name, actions, (Certificate[]) null);
            }
            result.add(permission);
        }
        return result;
    }

    /**
     * Rewrites the whole file from the in-memory lists; it is private and called only from
     * synchronized methods that already hold the lock.
     */
    private synchronized void save() {
        if (file == null) {
            return;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("policy");
            doc.appendChild(root);
            for (int i = 0; i < grants.size(); i++) {
                Grant grant = (Grant) grants.get(i);
                Element element = doc.createElement("grant");
                // principalClass is always written, even when the file left it out.
                element.setAttribute("principal", grant.principalName);
                element.setAttribute("principalClass", grant.principalClass);
                if (grant.codeBase != null) {
                    element.setAttribute("codeBase", grant.codeBase);
                }
                writePermissions(element, grant.permissions);
                root.appendChild(element);
            }
            for (Iterator it = roles.entrySet().iterator(); it.hasNext();) {
                Map.Entry role = (Map.Entry) it.next();
                Element element = doc.createElement("role");
                element.setAttribute("name", (String) role.getKey());
                writePermissions(element, (List) role.getValue());
                root.appendChild(element);
            }
            // Opening the stream truncates the file before the new document is written.
            OutputStream out = new FileOutputStream(file);
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(new DOMSource(doc), new StreamResult(out));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeWrappedException("Cannot write the policy file " + file, e);
        } catch (Exception e) {
            throw new RuntimeWrappedException("Cannot write the policy file " + file, e);
        }
    }

    private static void writePermissions(Element parent, List permissions) {
        for (int i = 0; i < permissions.size(); i++) {
            Permission permission = (Permission) permissions.get(i);
            Element element = parent.getOwnerDocument().createElement("permission");
            String className = permission.getClass().getName();
            String name = permission.getName();
            String actions = permission.getActions();
            // An UnresolvedPermission reports its own class and its own name and actions, so the
            // type, name and actions it was read with are written instead, letting the next
            // refresh try the real class again.
            if (permission instanceof UnresolvedPermission) {
                UnresolvedPermission unresolved = (UnresolvedPermission) permission;
                className = unresolved.getUnresolvedType();
                name = unresolved.getUnresolvedName();
                actions = unresolved.getUnresolvedActions();
            }
            element.setAttribute("class", className);
            // Null name or actions are left out rather than written empty, so the next read picks
            // the same constructor again.
            if (name != null) {
                element.setAttribute("name", name);
            }
            if (actions != null) {
                element.setAttribute("actions", actions);
            }
            parent.appendChild(element);
        }
    }

    private void checkAccess(Permission permission) {
        if (checkAccess) {
            WaspSecurity.checkPermission(permission);
        }
    }

    /**
     * A null code source, or one without a location, gives a null code base.
     */
    private static String codeBase(CodeSource cs) {
        return cs == null || cs.getLocation() == null ? null : cs.getLocation().toString();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Grants match on code base (null equals null), principal name and principal class name; with
     * create, an unmatched lookup appends a new empty grant that is kept even if nothing is then
     * added to it.
     */
    private Grant findGrant(CodeSource cs, Principal principal, boolean create) {
        String codeBase = codeBase(cs);
        for (int i = 0; i < grants.size(); i++) {
            Grant grant = (Grant) grants.get(i);
            if (same(grant.codeBase, codeBase) && grant.principalName.equals(principal.getName())
                    && grant.principalClass.equals(principal.getClass().getName())) {
                return grant;
            }
        }
        if (!create) {
            return null;
        }
        Grant grant = new Grant();
        grant.codeBase = codeBase;
        grant.principalClass = principal.getClass().getName();
        grant.principalName = principal.getName();
        grants.add(grant);
        return grant;
    }

    public synchronized boolean addPermission(CodeSource cs, Principal principal, Permission permission) {
        checkAccess(PERM_MODIFY);
        Grant grant = findGrant(cs, principal, true);
        // contains and remove use Permission.equals, so an equal permission already granted is not
        // added twice.
        if (grant.permissions.contains(permission)) {
            return false;
        }
        grant.permissions.add(permission);
        save();
        return true;
    }

    public synchronized void addPermissions(CodeSource cs, Principal principal, PermissionCollection permissions) {
        checkAccess(PERM_MODIFY);
        Grant grant = findGrant(cs, principal, true);
        // Permissions already in the grant are skipped, yet the file is saved even when nothing
        // was added.
        for (Enumeration en = permissions.elements(); en.hasMoreElements();) {
            Object permission = en.nextElement();
            if (!grant.permissions.contains(permission)) {
                grant.permissions.add(permission);
            }
        }
        save();
    }

    public synchronized boolean removePermission(CodeSource cs, Principal principal, Permission permission) {
        checkAccess(PERM_MODIFY);
        Grant grant = findGrant(cs, principal, false);
        if (grant == null || !grant.permissions.remove(permission)) {
            return false;
        }
        // A grant emptied by the removal is dropped so that no empty grant element is saved.
        if (grant.permissions.isEmpty()) {
            grants.remove(grant);
        }
        save();
        return true;
    }

    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal) {
        return getPrincipalPermissions(cs, principal, true);
    }

    /**
     * Permissions granted to the principal for any code base and for the code source's one; with
     * includeRoles also those of its roles and of their roles.
     */
    public synchronized PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean includeRoles) {
        WASPPermissions result = new WASPPermissions();
        String codeBase = codeBase(cs);
        for (int i = 0; i < grants.size(); i++) {
            Grant grant = (Grant) grants.get(i);
            // Unlike findGrant, a grant without a code base also applies here; with a null code
            // source only grants without a code base match, for example a grant for the code base
            // of a jar applies only when that jar's code source is passed.
            if ((grant.codeBase == null || grant.codeBase.equals(codeBase)) && grant.principalName.equals(principal.getName())
                    && grant.principalClass.equals(principal.getClass().getName())) {
                // Each matching grant starts with a fresh set of visited roles, so a role reached
                // from two grants is expanded once per grant.
                addAll(result, grant.permissions, includeRoles, new HashSet());
            }
        }
        return result;
    }

    private void addAll(WASPPermissions result, List permissions, boolean includeRoles, HashSet visitedRoles) {
        for (int i = 0; i < permissions.size(); i++) {
            Permission permission = (Permission) permissions.get(i);
            result.add(permission);
            // visitedRoles.add fails for a role already expanded in this pass, so cycles end: with
            // role a holding WASPRole b and b holding WASPRole a, a is expanded once and b once.
            if (includeRoles && permission instanceof WASPRole && visitedRoles.add(permission.getName())) {
                List rolePermissions = (List) roles.get(permission.getName());
                // A WASPRole naming an unknown role adds only the role permission itself.
                if (rolePermissions != null) {
                    addAll(result, rolePermissions, true, visitedRoles);
                }
            }
        }
    }

    public synchronized PrincipalEntries getPrincipalEntries() {
        return entries(null);
    }

    public synchronized PrincipalEntries getPrincipalEntries(Permission permission) {
        return entries(permission);
    }

    private PrincipalEntries entries(Permission permission) {
        LinkedHashMap principals = new LinkedHashMap();
        for (int i = 0; i < grants.size(); i++) {
            Grant grant = (Grant) grants.get(i);
            // Principals are keyed by class and name, so one principal with grants for several
            // code bases is listed once.
            String key = grant.principalClass + "\n" + grant.principalName;
            if (principals.containsKey(key)) {
                continue;
            }
            Principal principal = toPrincipal(grant);
            // With a permission, a principal is listed only when its permissions with no code
            // source, roles included, imply it; grants tied to a code base therefore do not count.
            if (permission == null || getPrincipalPermissions(null, principal, true).implies(permission)) {
                principals.put(key, principal);
            }
        }
        // The iterator runs over a copy, so later policy changes do not affect a result already
        // handed out.
        final Iterator it = new ArrayList(principals.values()).iterator();
        return new PrincipalEntries() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Object next() {
                return it.next();
            }

            // getPrincipal and next advance the same iterator, so each call of either returns a
            // different principal.
            public Principal getPrincipal() {
                return (Principal) it.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * The principal class must be loadable here and have a public constructor taking only the
     * name; otherwise listing the entries fails with a RuntimeWrappedException.
     */
    private static Principal toPrincipal(Grant grant) {
        try {
            return (Principal) Class.forName(grant.principalClass).getConstructor(new Class[] {String.class})
                    .newInstance(new Object[] {grant.principalName});
        } catch (Exception e) {
            throw new RuntimeWrappedException("Cannot create principal " + grant.principalClass + " " + grant.principalName, e);
        }
    }

    public synchronized Iterator getRoleNames() {
        // A copy, so the caller's iteration is not affected by later role changes.
        return new ArrayList(roles.keySet()).iterator();
    }

    public synchronized boolean addPermissionToRole(String roleName, Permission permission) {
        checkAccess(ROLE_MODIFY);
        List permissions = (List) roles.get(roleName);
        // An unknown role is created even when no permission is added, so a null permission just
        // creates an empty role, saves and returns false.
        if (permissions == null) {
            permissions = new ArrayList();
            roles.put(roleName, permissions);
        }
        if (permission == null || permissions.contains(permission)) {
            save();
            return false;
        }
        permissions.add(permission);
        save();
        return true;
    }

    public synchronized boolean removePermissionFromRole(String roleName, Permission permission) {
        checkAccess(ROLE_MODIFY);
        List permissions = (List) roles.get(roleName);
        if (permissions == null) {
            return false;
        }
        // A null permission removes the whole role, together with all its permissions.
        if (permission == null) {
            roles.remove(roleName);
        } else if (!permissions.remove(permission)) {
            return false;
        }
        save();
        return true;
    }

    public synchronized PermissionCollection getRolePermissions(String roleName) {
        WASPPermissions result = new WASPPermissions();
        // Only the role's own permissions are returned; WASPRole permissions in it are not
        // expanded.
        List permissions = (List) roles.get(roleName);
        if (permissions != null) {
            for (int i = 0; i < permissions.size(); i++) {
                result.add((Permission) permissions.get(i));
            }
        }
        return result;
    }
}
