package net.quarania.fstru;

/**
 * Marks the classes that share this library's ASN.1 constants; it declares none yet.
 */
public interface Constants {
}
