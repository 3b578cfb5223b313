/*
 * Base for HTML wizard pages served over Restlet: a subclass passes its URI and implements render,
 * GET goes straight to render, and render usually calls renderWithVelocity to fill a Velocity
 * template. Construction takes the status source and plugin, and setConfiguration must then be
 * injected before any request, because the template model reads the links, bundle type and
 * templates path it stores. The template is resolved by the concrete subclass's class loader under
 * the configured templates path.
 */
package com.telralix.nexus.licensing.api;

import com.google.common.base.Preconditions;
import com.telralix.nexus.licensing.LicensingPlugin;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.representation.VelocityRepresentation;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

public abstract class AbstractLicenseWizardPlexusResource extends AbstractNexusPlexusResource {

    private final String path;

    private ApplicationStatusSource status;

    private LicensingPlugin plugin;

    private String trialRequestLink;

    private String licenseServiceUrl;

    private String bundleType;

    private String licenseActivationLink;

    private String templatesPath;



    public AbstractLicenseWizardPlexusResource(final String resourceUri, final ApplicationStatusSource status, final LicensingPlugin plugin) {
        this.status = Preconditions.checkNotNull(status, "status source must not be null");
        this.plugin = Preconditions.checkNotNull(plugin, "plugin instance must not be null");
        Preconditions.checkNotNull(resourceUri, "resource path must not be null");
        // Normalizes to a leading slash: "licensing/activate.html" becomes
        // "/licensing/activate.html", while a path that already starts with "/" is kept as given.
        path = resourceUri.startsWith("/") ? resourceUri : "/" + resourceUri;
    }

    /**
     * Each value is looked up under the key before ":-", with the text after it as the fallback
     * when that key is unset.
     */
    @Inject
    public void setConfiguration(@Named("${nexus.license.trial.url:-https://licensing.vendor.example/nexus/form/trial}") String trialRequestLink,
                            @Named("${nexus.license.service.url:-https://licensing.vendor.example/nexus}") String licenseServiceUrl,
                            @Named("${nexus.license.activation.url:-https://licensing.vendor.example/nexus/form/confirm}") String licenseActivationLink,
                            @Named("${nexus.bundle.type:-pro}") String bundleType,
                            @Named("${nexus.licensing.templates.path:-/templates}") String templatesPath
    ) {
        this.trialRequestLink = trialRequestLink;
        this.licenseActivationLink =  licenseActivationLink;
        this.licenseServiceUrl = licenseServiceUrl;
        this.bundleType = bundleType;
        this.templatesPath = templatesPath;

    }


    /**
     * Produces the page for a GET and receives exactly the arguments that get was called with.
     */
    protected abstract Representation render(final Context context, final Request request, final Response response, final Variant variant) throws ResourceException;

    @Override
    public Object getPayloadInstance() {
        return null;
    }

    @Override
    public String getResourceUri() {
        return path;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection() {
        return null;
    }

    @Override
    public List<Variant> getVariants() {
        // Drops whatever variants the parent offers and keeps only XHTML, so that is the single
        // variant negotiated for every GET.
        List<Variant> result = super.getVariants();
        result.clear();
        result.add(new Variant(MediaType.APPLICATION_XHTML_XML));
        return result;
    }

    @Override
    public Representation get(Context context, Request request, Response response, Variant variant) throws ResourceException {
        return render(context, request, response, variant);
    }

    protected Representation renderWithVelocity(Context context, Request request, String filename) throws ResourceException {
        Map<String, Object> dataModel = new HashMap<String, Object>();
        dataModel.put("nexusVersion", status.getSystemStatus().getVersion());
        dataModel.put("nexusRoot", request.getRootRef().toString());
        dataModel.put("appName", status.getSystemStatus().getAppName());
        dataModel.put("formattedAppName", status.getSystemStatus().getFormattedAppName());
        dataModel.put("pluginVersion", plugin.getVersion());
        dataModel.put("trialRequestLink", trialRequestLink);
        dataModel.put("trialRequestHost", URI.create(trialRequestLink).getHost());
        dataModel.put("licenseServiceUrl", licenseServiceUrl);
        dataModel.put("bundleType", bundleType);
        dataModel.put("licenseActivationLink", licenseActivationLink);

        // With the default "/templates" and "enter-license.vm" this loads
        // "/templates/enter-license.vm"; getClass() is the concrete subclass, so its class loader
        // is the one that must find the template.
        return new VelocityRepresentation(context, templatesPath + "/" + filename, getClass().getClassLoader(), dataModel, MediaType.TEXT_HTML);
    }

}
