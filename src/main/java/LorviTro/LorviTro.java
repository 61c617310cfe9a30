/*
 * Declares an empty public class with no fields or methods.
 */
package LorviTro;

public class LorviTro {
}
