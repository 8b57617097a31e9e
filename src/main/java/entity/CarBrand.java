/*
 * A plain holder for a brand's id, names, first letter and logo suffix. Values are stored exactly
 * as given, with no checks.
 */
package entity;

/**
 * Not Serializable, so it cannot travel as a serialised intent extra.
 */
public class CarBrand {
    private int id;
    private String chiName;
    private String enName;
    private String firstLetter;
    private String logoSuffix;

    public void setId(int id) {
        this.id = id;
    }

    public String getChiName() {
        return chiName;
    }

    public void setChiName(String chiName) {
        this.chiName = chiName;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getLogoSuffix() {
        return logoSuffix;
    }

    public void setLogoSuffix(String logoSuffix) {
        this.logoSuffix = logoSuffix;
    }
}
