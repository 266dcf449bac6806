// Stand-in for the host platform's LocaleDynamicObjectCollection: a multi-language value as rows
// (localeid, name); the stand-in's multi-language values are plain LocaleStrings, so it only holds rows.
package kd.bos.dataentity.entity;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
}
