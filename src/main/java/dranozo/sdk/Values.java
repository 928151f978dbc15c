/*
 * Holds one mutable static int, 527, readable within the package.
 */
package dranozo.sdk;

class Values {
    public static int value = 527;
}
