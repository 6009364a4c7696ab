/*
 * Holds the settings of one identity provider as plain strings: an entity id, a name, a
 * description, a metadata URL, a single sign-on service, and a certificate with its data type.
 * Each field is only stored by its setter and returned by its getter, with no parsing or checks,
 * so every value stays null until it is set.
 */
package com.ralvavan.dp.connection.model;

public class IdentityProviderData {

    private String _entityId;
    private String _description;
    private String _name;
    private String _metadataUrl;
    private String _singleSignOnService;

    /**
     * The certificate type and data are two independent fields, so nothing keeps them consistent
     * with each other.
     */
    private String _certificateDataType;
    private String _certificateData;

    public String getCertificateData() {
        return _certificateData;
    }

    public String getCertificateDataType() {
        return _certificateDataType;
    }

    public String getDescription() {
        return _description;
    }

    public String getEntityId() {
        return _entityId;
    }

    public String getMetadataUrl() {
        return _metadataUrl;
    }

    public String getName() {
        return _name;
    }

    public String getSingleSignOnService() {
        return _singleSignOnService;
    }

    public void setCertificateData(String certificateData) {
        _certificateData = certificateData;
    }

    public void setCertificateDataType(String certificateDataType) {
        _certificateDataType = certificateDataType;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setEntityId(String entityId) {
        _entityId = entityId;
    }

    public void setMetadataUrl(String metadataUrl) {
        _metadataUrl = metadataUrl;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setSingleSignOnService(String singleSignOnService) {
        _singleSignOnService = singleSignOnService;
    }


}
