package com.garnetor.wasp.tools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * <p>Helper class which computes unique Java method names for the
 * overloaded methods of a class.</p>
 */

public final class OverloadHelper {
	
	// used to hold already scanned methods
	private Map method2EntryMapping;
	private List alreadyGenerated;
	private Class analyzedClass;

	/**
	 * private constructor (you must use factory method).
	 */
	private OverloadHelper() {
		method2EntryMapping = new HashMap();
		alreadyGenerated = new ArrayList();
	}
	
	/**
	 * Factory method, initializes data mem.
	 * @return new instance of the helper, not null.
	 */
	public static final OverloadHelper newInstance() {
		return new OverloadHelper();
	}
	
	/**
	 * Comparator used to sort Java methods.
	 */
	private static class OverloadMethodComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Method m1 = (Method) o1; 
			Method m2 = (Method) o2;
			
			// Orders by name, then parameter type names pairwise, then parameter count, and
			// finally the full signature string to separate same-signature methods from different
			// classes.
			int nameComp = m1.getName().compareTo(m2.getName());
			if (nameComp != 0)
				return nameComp;
				
			// names equal
			Class[] p1 = m1.getParameterTypes();
			Class[] p2 = m2.getParameterTypes();
			
			for (int pos = 0; pos < p1.length && pos < p2.length; pos++) {
				int parComp = p1[pos].getName().compareTo(p2[pos].getName());
				if (parComp != 0)
					return parComp;
			}
			// up to shorter array all pairs are same
			if (p1.length < p2.length)
				return -1;
			else if (p1.length > p2.length)
				return 1;
			else {
				// handle inheritance here! name of method can be same up to super/sub classes!!!
				return m1.toString().compareTo(m2.toString());
			}
		}
	}
	
	
	/**
	 * Computes mapping of the java methods to the new, unique, names in case
	 * of the overloaded methods in the class. If the method is not overloaded,
	 * then the name of the method remain same, in other case a unique identifier
	 * will be added to the name of same-named method.
	 * @param clazz class from which methods will be scanned for method names. non-null.
	 * @throws IllegalStateException if the method is called more times on same instance.
	 * @throws IllegalArgumentException if the method parameter is null.
	 */
	public final synchronized void init(Class clazz) {
		if (clazz == null)
			throw new IllegalArgumentException("Method parameter can't be null!");
		
		if (analyzedClass != null)
			throw new IllegalStateException("Method init can be called only once!");
		
		// first sort !!!! - important for inheritance hierarchy
		// otherwise the sequence of methods is random for abstract/super/subclass!
		
		Method[] methods = clazz.getMethods();
		// Sorting puts equal names next to each other, which the numbering loop depends on, and
		// makes the numbers repeatable across runs since getMethods() has no fixed order.
		Arrays.sort(methods, new OverloadMethodComparator());
		
		// contains real names
		Set existingNames = new HashSet(methods.length * 4 / 3 + 1);
		for (int i = 0; i < methods.length; i++)
			existingNames.add(methods[i].getName());
		
		String previousName = null;
		int previousNameNotChanged = 0; 
		// Each run of equal names is numbered from 0 upward; for foo(int), foo(String) the names
		// become foo0 and foo1, while a lone name is kept as is.
		for (int p = 0; p < methods.length; p++) {

			String methodName = methods[p].getName();
			String nextName = p + 1 < methods.length ? methods[p+1].getName() : null;
			
			// determines if we need to generate new unique name
			// if current name is same as next, we must create unique one
			// we can't exclude previous since name is sequentially modified
			// each sequentional modification depends on previous modification

			if (methodName.equals(previousName))
				previousNameNotChanged++;
			else
				previousNameNotChanged = 0;
				
			previousName = methodName; // is used in next iteration!
					
			String methodNameToUse;	
			// A name is left unchanged only when it is neither followed nor preceded by the same
			// name.
			if (!methodName.equals(nextName) && previousNameNotChanged == 0)
				// no duplicate names
				methodNameToUse = methodName;
			else {
				// duplicate names, solve the issue!
				// also avoid collisions with already existing names
				methodNameToUse = new StringBuffer().append(methodName).append(previousNameNotChanged).toString();
				// On a collision the counter is raised and kept, so later members of the same run
				// continue from the higher number.
				while (existingNames.contains(methodNameToUse)) {
					previousNameNotChanged++;
					methodNameToUse = new StringBuffer().append(methodName).append(previousNameNotChanged).toString(); 
				}
					
				// Recording the generated name keeps later runs from reusing it.
				existingNames.add(methodNameToUse); // must be added for next lookups		
			}
			method2EntryMapping.put(methods[p], new Entry(methodNameToUse, methodName, clazz));
		}
		
		// Set last, so a failed init leaves the helper uninitialised and init can be retried.
		this.analyzedClass = clazz;
	}
	
	/**
	 * Destroys internal data structures.
	 * <strong>Should be enclosed within finally block.</strong>
	 */
	public final synchronized void destroy() {
		method2EntryMapping.clear();
		alreadyGenerated.clear();
		// After destroy the maps are null and analyzedClass is null, so lookups fail with
		// IllegalStateException and a second init would fail with a NullPointerException.
		method2EntryMapping = null;
		alreadyGenerated = null;
		analyzedClass = null;
	}
	
	/**
	 * @param m method for which we want to determine overloading, not null.
	 * @return true if the name of method is not unique (two or more methods have same name),
	 * also includes case when super/subclasses have methods with same name - otherwise false.
	 * @throws IllegalStateException if you call the method without before the init method!
	 * @throws IllegalArgumentException if the method argument is null.
	 * @throws RuntimeException if the method was not scanned in init().
	 */
	public final synchronized boolean isOverloaded(Method m) {
		return getEntry(m).isOverloaded();
	}
	
	/**
	 * For unique methods returns same name like
	 * {@link java.lang.reflect.Method#getName()}, for overloaded methods
	 * returns duplicated name modified with a numeric extension.
	 * @param m method name for which we want to determine overloading, not null.
	 * @return method name computed from parameter method name.
	 * @throws IllegalStateException if you call the method without before the init method!
	 * @throws IllegalArgumentException if the method argument is null.
	 * @throws RuntimeException if the method was not scanned in init().
	 */
	public final synchronized String getWorkaroundMethodName(Method m) {
		return getEntry(m).getWorkaroundMethodName();
	}
	
	/**
	 * @param m method to determine overloading, not null.
	 * @return always same name as {@link java.lang.reflect.Method#getName()}.
	 * @throws IllegalStateException if you call the method without before the init method!
	 * @throws IllegalArgumentException if the method argument is null.
	 * @throws RuntimeException if the method was not scanned in init().
	 */
	public final synchronized String getRealMethodName(Method m) {
		return getEntry(m).getRealMethodName();
	}
	
	private final Entry getEntry(Method m) {
		if (analyzedClass == null)
			throw new IllegalStateException("You must call init method first!");
		
		if (m == null)
			throw new IllegalArgumentException("Parameter can't be null!");
			
		// Lookup is by Method equality, so the Method must come from the analysed class's
		// getMethods().
		Entry e = (Entry) method2EntryMapping.get(m);
		
		if (e == null)
			throw new RuntimeException(
				new StringBuffer()
					.append("Method mismatch! No mapping found for method '")
					.append(m).append("'! ")
					.append("Ensure method passed in parameter was obtained from the '")
					.append(analyzedClass.getName()).append("' class!").toString());
		return e;
	}
	
	/**
	 * Helper representation of the java method.
	 */
	private static final class Entry {
		private final String workaroundMethodName;
		/**
		 * Computed lazily from the two names; an entry is overloaded exactly when a suffix was
		 * added.
		 */
		private volatile Boolean overloaded;
		private final String realMethodname;
		private final Class declaringClass;
		private volatile int hashCode = 0;
		
		public Entry(String workaround, String real, Class clazz) {
			if (workaround == null || real == null || clazz == null)
				throw new IllegalArgumentException("Constructor parameters can't be null!");
			else if (workaround.trim().equals("") || real.trim().equals(""))
				throw new IllegalArgumentException("Constructor parameters can't contain whitespaces only!");
				
			workaroundMethodName = workaround.trim();
			realMethodname = real.trim();
			declaringClass = clazz;
		}
		
		public final String getWorkaroundMethodName() {
			return workaroundMethodName;
		}

		public final String getRealMethodName() {
			return realMethodname;
		}

		public final Class getDeclaringClass() {
			return declaringClass;
		}
		
		public final boolean isOverloaded() {
			if (overloaded == null)
				overloaded = new Boolean(!this.workaroundMethodName.equals(this.realMethodname));			
			return overloaded;
		}
		
		public final boolean equals(Object o) {
			if (! (o instanceof Entry))
				return false;
			if (o == this)
				return true;
			Entry e = (Entry) o;
			return e.getRealMethodName().equals(this.realMethodname)
				&& e.getWorkaroundMethodName().equals(this.workaroundMethodName)
				&& e.getDeclaringClass().equals(this.declaringClass);	
		}
		
		public final String toString() {
			return new StringBuffer().append("{ workaround = '").
				append(workaroundMethodName).append("' ; real = '").
				append(realMethodname).append("' ; declaringClass = '").
				append(declaringClass.getName()).append("' }\n").toString();
		}

		/**
		 * Cached after first computation; a result of 0 is simply recomputed each time.
		 */
		public final int hashCode() {
			if (hashCode == 0) {
				int result = 5;
				result = 7 * result + realMethodname.hashCode();
				result = 11 * result + workaroundMethodName.hashCode();
				result = 13 * result + declaringClass.hashCode();
				hashCode = result;
			}
			return hashCode;
		}
	}	

}
