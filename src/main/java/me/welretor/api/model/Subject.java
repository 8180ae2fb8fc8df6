/*
 * Name and image URL pair with value equality on both strings.
 */
package me.welretor.api.model;

public class Subject {

    private String name;

    private String imageUrl;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity short-circuits; otherwise both strings go through the String overload, so names
        // differing only by newlines still match.
        boolean result = super.equals(obj);
        if (!result) {
            Subject subject = (Subject) obj;
            result = ObjectUtils.isEqual(this.name, subject.name) &&
                    ObjectUtils.isEqual(this.imageUrl, subject.imageUrl);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The printed label is "Topic", not the class name, which matters when searching logs.
        sb.append("Topic [");
        sb.append(" name='").append(name).append("'");
        sb.append(" imageUrl='").append(imageUrl).append("'");
        sb.append("' ]");
        return sb.toString();
    }
}
