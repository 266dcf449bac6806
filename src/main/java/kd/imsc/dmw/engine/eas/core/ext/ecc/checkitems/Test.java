/*
 * Declares an empty public class Test in the ecc check items package, with no fields or methods.
 */
package kd.imsc.dmw.engine.eas.core.ext.ecc.checkitems;

public class Test {

}
