/*
 * Concrete factory for the services that ServiceProvider exposes. Each create method overrides a
 * hook declared there and returns a new instance on every call. Only the admin service gets a
 * JSON-specific subclass, AdminJsonService. Every other service, including LeadBaseService, is
 * created directly with its no-argument constructor.
 */
package me.welretor.api.impl.json;

import me.welretor.api.RequestExecutor;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.AdminBaseService;
import me.welretor.api.impl.base.LeadBaseService;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.model.v2.services.AdminV2Service;
import me.welretor.api.model.v2.services.ItemsV2Service;
import me.welretor.api.model.v2.services.ListV2Service;
import me.welretor.api.model.v2.services.NotificationService;
import me.welretor.api.model.v2.services.SurveysV2Service;
import me.welretor.api.model.v2.services.UserV2Service;
import me.welretor.api.model.v2.services.UtilitiesService;
import me.welretor.api.services.StickerService;

/**
 * Json implementation of service provider for the API.
 */
public class JsonServiceProvider extends ServiceProvider {

    public JsonServiceProvider(RequestExecutor requestExecutor, ServiceInfo serviceInfo) {
        // Both arguments are passed unchanged to ServiceProvider, and this class declares no
        // fields of its own.
        super(requestExecutor, serviceInfo);
    }

    @Override
    protected AdminBaseService createAdminService() {
        // Choosing AdminJsonService means admin responses are parsed with the default Gson
        // instance and not the v2 one.
        return new AdminJsonService();
    }

    @Override
    protected SurveysV2Service createSurveyService() {
        return new SurveysV2Service();
    }

    @Override
    protected LeadBaseService createLeadBaseService() {
        // LeadBaseService builds its own v2 parser in createLeadListParser, so the base class is
        // used here as it is.
        return new LeadBaseService();
    }

    @Override
    protected AdminV2Service createAdminV2Service() {
        return new AdminV2Service();
    }

    @Override
    protected ActivityFeedV2Service createActivityV2Service() {
        return new ActivityFeedV2Service();
    }

    @Override
    protected UserV2Service createUserV2Service() {
        return new UserV2Service();
    }

    @Override
    protected ItemsV2Service createItemsV2Service() {
        return new ItemsV2Service();
    }

    @Override
    protected ListV2Service createListV2Service() {
        return new ListV2Service();
    }

    @Override
    protected UtilitiesService createUtilitiesService() {
        return new UtilitiesService();
    }

    @Override
    protected StickerService createStickerService() {
        return new StickerService();
    }

    @Override
    protected NotificationService createNotificationService() {
        return new NotificationService();
    }
}
