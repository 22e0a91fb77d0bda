// Stand-in for the device id SDK's id kinds (idtype.IdType): the open unique id and the device id.
package idtype;

public enum IdType {
    OUID,
    DUID
}
