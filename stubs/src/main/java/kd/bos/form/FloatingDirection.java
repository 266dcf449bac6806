// Stand-in for the host platform's FloatingDirection: where a drawer slides in from.
package kd.bos.form;

public enum FloatingDirection {
    Left, Right, Top, Bottom, BottomRight, TopRight, Center
}
