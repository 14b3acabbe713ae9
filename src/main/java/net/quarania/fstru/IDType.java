package net.quarania.fstru;

/**
 * An ASN.1 OBJECT IDENTIFIER value: its components, from the first.
 *
 */
public class IDType {

	/// The components, copied from the constructor's arguments.
	private final int[] components;

	/**
	 * Construct an identifier from base's components followed by
	 * components[beginIndex .. beginIndex+count-1].
	 *
	 * @param base the identifier to extend, or null for none
	 * @param components the array holding the components to add
	 * @param beginIndex the index of the first component to add
	 * @param count the number of components to add
	 */
	public IDType(IDType base, int[] components, int beginIndex, int count) {
		int baseLevel = (base == null) ? 0 : base.components.length;
		this.components = new int[baseLevel + count];
		if (base != null)
			System.arraycopy(base.components, 0, this.components, 0, baseLevel);
		System.arraycopy(components, beginIndex, this.components, baseLevel, count);
	}

	/**
	 * Return the number of components.
	 *
	 * @return the number of components
	 */
	public int level() {
		return components.length;
	}

	/**
	 * Return the n-th component, counted from 0.
	 *
	 * @param n the index of the component
	 * @return the component
	 */
	public int nthComponent(int n) {
		return components[n];
	}
}
