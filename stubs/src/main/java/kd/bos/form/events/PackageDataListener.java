// Stand-in for the host platform's PackageDataListener: sees each cell of an entry grid as it is packed.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
