// Stand-in for the host platform's Toolbar: a bar of items (see Container.itemClick).
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class Toolbar extends Container {
}
