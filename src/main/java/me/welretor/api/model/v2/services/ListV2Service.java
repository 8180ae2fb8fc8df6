package me.welretor.api.model.v2.services;

import me.welretor.api.impl.base.BaseService;

/**
 * Service for the event's lists. Lists arrive in the data dump (UtilitiesService.getDataDump),
 * so no list call is made on its own.
 */
public class ListV2Service extends BaseService {
}
