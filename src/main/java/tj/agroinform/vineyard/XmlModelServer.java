/*
 * Holds one update entry's text fields (a name, date, version, language and description) plus a
 * status and a comment, through plain getters and setters that check nothing. XmlModelDevice
 * extends it without adding anything.
 */
package tj.agroinform.vineyard;

public class XmlModelServer {
    private String name, updateDate, updateVersion, lang, updateDescription;
    /**
     * Status and comment start empty, not null, so they can be read or compared before any setter
     * runs.
     */
    private String status = "", comment = "";

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getUpdateDate() { return updateDate; }
    public void setUpdateDate(String updateDate) { this.updateDate = updateDate; }

    public String getUpdateVersion() { return updateVersion; }
    public void setUpdateVersion(String updateVersion) { this.updateVersion = updateVersion; }

    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }

    public String getUpdateDescription() { return updateDescription; }
    public void setUpdateDescription(String updateDescription) { this.updateDescription = updateDescription; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
}
