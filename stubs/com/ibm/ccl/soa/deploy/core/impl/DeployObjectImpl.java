// Replacement for the topology model: shared base of the model objects and package-building helpers.
package com.ibm.ccl.soa.deploy.core.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public abstract class DeployObjectImpl extends DynamicEObjectImpl {

	protected DeployObjectImpl(EClass eClass) {
		super(eClass);
	}

	private EStructuralFeature feature(String name) {
		EStructuralFeature f = eClass().getEStructuralFeature(name);
		if (f == null)
			throw new IllegalArgumentException(eClass().getName() + " has no feature " + name);
		return f;
	}

	/** Sets a feature; attribute values are stored as their text. */
	public void set(String name, Object value) {
		EStructuralFeature f = feature(name);
		// Attribute values are stored as text, so reading any attribute back gives a String or
		// null, unlike the public model classes, which keep the typed value that was passed in,
		// such as a BigInteger or an enum.
		eSet(f, f instanceof EAttribute ? text(value) : value);
	}

	public Object get(String name) {
		return eGet(feature(name));
	}

	@SuppressWarnings("unchecked")
	protected <T> EList<T> list(String name) {
		return (EList<T>) eGet(feature(name));
	}

	public static String text(Object value) {
		if (value == null)
			return null;
		return value instanceof Enumerator e ? e.getLiteral() : value.toString();
	}

	/** Creates and registers the package of one namespace. */
	public static EPackage pkg(String name) {
		EPackage p = EcoreFactory.eINSTANCE.createEPackage();
		p.setName(name);
		p.setNsPrefix(name);
		p.setNsURI("http://www.ibm.com/ccl/soa/deploy/" + name + "/1.0.0/");
		EPackage.Registry.INSTANCE.put(p.getNsURI(), p);
		return p;
	}

	/** Creates a class with string attributes; sup may be null. */
	public static EClass cls(EPackage p, String name, EClass sup, String... attributes) {
		EClass c = EcoreFactory.eINSTANCE.createEClass();
		c.setName(name);
		if (sup != null)
			c.getESuperTypes().add(sup);
		for (String a : attributes) {
			EAttribute attr = EcoreFactory.eINSTANCE.createEAttribute();
			attr.setName(a);
			attr.setEType(EcorePackage.Literals.ESTRING);
			c.getEStructuralFeatures().add(attr);
		}
		p.getEClassifiers().add(c);
		return c;
	}

	public static void ref(EClass c, String name, EClassifier type, boolean containment, boolean many) {
		EReference r = EcoreFactory.eINSTANCE.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setContainment(containment);
		r.setUpperBound(many ? -1 : 1);
		c.getEStructuralFeatures().add(r);
	}
}
