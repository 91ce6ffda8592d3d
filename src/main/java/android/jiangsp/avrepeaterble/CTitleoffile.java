/*
 * Plain holder for a title and its selected flag, set by the constructor.
 */
package android.jiangsp.avrepeaterble;

class CTitleoffile {
    public String title;
    public boolean isselected;

    public CTitleoffile(String name,boolean selected) {
        this.title = name;
        this.isselected = selected;
    }
}
