// Stand-in for the host platform's PackageDataListener: sees each grid cell before it is sent.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
