// Stand-in for the host platform's PackageDataListener: sees each grid row as it is packaged for the client.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
