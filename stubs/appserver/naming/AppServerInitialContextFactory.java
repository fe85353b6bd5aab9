/* Stand-in for an application server's naming service and EJB container (the host the JNDI service and EjbModule run in): one in-memory JNDI tree shared by all its contexts; an environment entry "appserver.ejb.<name>" = "<home interface> <bean class>" binds under <name> a stateless session EJBHome whose EJBObjects call a plain Java bean. */
package appserver.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class AppServerInitialContextFactory implements InitialContextFactory {

    public static final String EJB_PREFIX = "appserver.ejb.";

    /** The naming tree: name to bound object. */
    private static final Map bindings = new HashMap();

    public Context getInitialContext(Hashtable env) throws NamingException {
        for (Iterator it = env.keySet().iterator(); it.hasNext();) {
            String key = String.valueOf(it.next());
            if (key.startsWith(EJB_PREFIX)) {
                String name = key.substring(EJB_PREFIX.length());
                synchronized (bindings) {
                    if (!bindings.containsKey(name)) {
                        bindings.put(name, ejbHome(String.valueOf(env.get(key))));
                    }
                }
            }
        }
        return new NamingContext(env);
    }

    private static Object ejbHome(String spec) throws NamingException {
        StringTokenizer st = new StringTokenizer(spec);
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class home = Class.forName(st.nextToken(), true, cl);
            Class bean = Class.forName(st.nextToken(), true, cl);
            return new Home(home, bean).proxy;
        } catch (Exception e) {
            NamingException ne = new NamingException("Cannot deploy EJB " + spec);
            ne.setRootCause(e);
            throw ne;
        }
    }

    /** A context over the shared tree. */
    static class NamingContext extends InitialContext {
        private Hashtable env;

        NamingContext(Hashtable env) throws NamingException {
            super(true);
            this.env = (Hashtable) env.clone();
        }

        /**
         * Names are matched as whole strings with no subcontexts or URL schemes. An empty name
         * therefore gives NameNotFoundException here, while JNDI's Context.lookup returns a new
         * instance of the context for an empty name.
         */
        public Object lookup(String name) throws NamingException {
            synchronized (bindings) {
                if (!bindings.containsKey(name)) {
                    throw new NameNotFoundException(name);
                }
                return bindings.get(name);
            }
        }

        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public void bind(String name, Object obj) throws NamingException {
            synchronized (bindings) {
                if (bindings.containsKey(name)) {
                    throw new NameAlreadyBoundException(name);
                }
                bindings.put(name, obj);
            }
        }

        public void rebind(String name, Object obj) throws NamingException {
            synchronized (bindings) {
                bindings.put(name, obj);
            }
        }

        public void unbind(String name) throws NamingException {
            synchronized (bindings) {
                bindings.remove(name);
            }
        }

        public Hashtable getEnvironment() throws NamingException {
            return (Hashtable) env.clone();
        }

        public void close() throws NamingException {
        }
    }

    /** Stateless session home: create() gives an EJBObject over a new bean instance. */
    static class Home implements InvocationHandler, EJBMetaData {
        final Class homeInterface;
        final Class remoteInterface;
        final Class beanClass;
        final Object proxy;

        Home(Class homeInterface, Class beanClass) throws NoSuchMethodException {
            this.homeInterface = homeInterface;
            this.beanClass = beanClass;
            this.remoteInterface = homeInterface.getMethod("create", new Class[0]).getReturnType();
            this.proxy = Proxy.newProxyInstance(homeInterface.getClassLoader(), new Class[] {homeInterface}, this);
        }

        public Object invoke(Object p, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                return objectMethod(p, m, args);
            }
            if ("create".equals(m.getName())) {
                Object bean = beanClass.newInstance();
                return Proxy.newProxyInstance(remoteInterface.getClassLoader(), new Class[] {remoteInterface},
                    new Remote(this, bean));
            }
            if ("getEJBMetaData".equals(m.getName())) {
                return this;
            }
            // Home methods other than create and getEJBMetaData, such as getHomeHandle, fail here
            // with RemoteException; a real EJB container supports them.
            throw new java.rmi.RemoteException("Not supported by the container: " + m.getName());
        }

        public EJBHome getEJBHome() {
            return (EJBHome) proxy;
        }

        public Class getHomeInterfaceClass() {
            return homeInterface;
        }

        public Class getRemoteInterfaceClass() {
            return remoteInterface;
        }

        public Class getPrimaryKeyClass() {
            throw new IllegalStateException("A session bean has no primary key");
        }

        public boolean isSession() {
            return true;
        }

        public boolean isStatelessSession() {
            return true;
        }
    }

    /** EJBObject: business methods go to the bean. */
    static class Remote implements InvocationHandler {
        private Home home;
        private Object bean;

        Remote(Home home, Object bean) {
            this.home = home;
            this.bean = bean;
        }

        public Object invoke(Object p, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                return objectMethod(p, m, args);
            }
            if ("getEJBHome".equals(m.getName())) {
                return home.proxy;
            }
            // remove() only returns here, and the bean keeps serving calls; a real container
            // discards the session object, and later calls fail with NoSuchObjectException.
            // isIdentical and getHandle reach the bean and fail unless it declares them, whereas a
            // container answers them itself.
            if ("remove".equals(m.getName()) && m.getParameterTypes().length == 0) {
                return null;
            }
            try {
                return bean.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(bean, args);
            } catch (NoSuchMethodException e) {
                throw new java.rmi.RemoteException("Not supported by the container: " + m.getName());
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }

    static Object objectMethod(Object p, Method m, Object[] args) {
        if ("equals".equals(m.getName())) {
            return Boolean.valueOf(p == args[0]);
        }
        if ("hashCode".equals(m.getName())) {
            return new Integer(System.identityHashCode(p));
        }
        return p.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(p));
    }
}
