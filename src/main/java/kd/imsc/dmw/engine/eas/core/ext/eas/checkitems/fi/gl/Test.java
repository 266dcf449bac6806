/*
 * Declares an empty class that has no fields or methods.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.fi.gl;

public class Test {
}
