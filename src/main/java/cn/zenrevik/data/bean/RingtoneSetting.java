/*
 * Holds two strings set by the constructor: a type name and a ringtone name.
 */
package cn.zenrevik.data.bean;

public class RingtoneSetting {

    public String TypeName, RingtoneName;

    public RingtoneSetting(String typeName, String ringtoneName) {
        this.TypeName = typeName;
        this.RingtoneName = ringtoneName;
    }
}
