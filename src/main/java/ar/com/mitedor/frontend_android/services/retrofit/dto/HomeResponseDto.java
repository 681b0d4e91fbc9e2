/*
 * Holds a home summary: whether a coordination is pending, the counts of unread notifications and
 * unread queries, whether documentation upload is allowed, and how many prescriptions and other
 * studies were uploaded. Each field has a plain getter and setter.
 */
package ar.com.mitedor.frontend_android.services.retrofit.dto;

public class HomeResponseDto {
    /**
     * All fields are boxed types, so a getter returns null for a field never set rather than false
     * or 0, and callers that unbox need it set.
     */
    private Boolean pendingCoordination;
    private Integer unreadNotifications;
    private Integer unreadQueries;
    private Boolean allowUploadDocumentation;
    private Integer prescriptionsUploaded;
    private Integer otherStudiesUploaded;

    public Boolean getPendingCoordination() {
        return pendingCoordination;
    }

    public void setPendingCoordination(Boolean pendingCoordination) {
        this.pendingCoordination = pendingCoordination;
    }

    public Integer getUnreadNotifications() {
        return unreadNotifications;
    }

    public void setUnreadNotifications(Integer unreadNotifications) {
        this.unreadNotifications = unreadNotifications;
    }

    public Integer getUnreadQueries() {
        return unreadQueries;
    }

    public void setUnreadQueries(Integer unreadQueries) {
        this.unreadQueries = unreadQueries;
    }

    public Boolean getAllowUploadDocumentation() {
        return allowUploadDocumentation;
    }

    public void setAllowUploadDocumentation(Boolean allowUploadDocumentation) {
        this.allowUploadDocumentation = allowUploadDocumentation;
    }

    public Integer getPrescriptionsUploaded() {
        return prescriptionsUploaded;
    }

    public void setPrescriptionsUploaded(Integer prescriptionsUploaded) {
        this.prescriptionsUploaded = prescriptionsUploaded;
    }

    public Integer getOtherStudiesUploaded() {
        return otherStudiesUploaded;
    }

    public void setOtherStudiesUploaded(Integer otherStudiesUploaded) {
        this.otherStudiesUploaded = otherStudiesUploaded;
    }
}
