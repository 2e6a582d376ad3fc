/*
 * Headline counts: total links plus publications, datasets, software and others. The fields are
 * Long objects, so an unset count is null rather than zero; the tests expect 3 links and 2
 * datasets from the newest statistics.
 */
package eu.bratavex.scholexplorer.api.model;

public class KPIModel {

    private Long links;

    private Long publications;

    private Long datasets;

    private Long software;

    private Long others;

    public Long getLinks() {
        return links;
    }

    public void setLinks(Long links) {
        this.links = links;
    }

    public Long getPublications() {
        return publications;
    }

    public void setPublications(Long publications) {
        this.publications = publications;
    }

    public Long getDatasets() {
        return datasets;
    }

    public void setDatasets(Long datasets) {
        this.datasets = datasets;
    }

    public Long getSoftware() {
        return software;
    }

    public void setSoftware(Long software) {
        this.software = software;
    }

    public Long getOthers() {
        return others;
    }

    public void setOthers(Long others) {
        this.others = others;
    }
}
