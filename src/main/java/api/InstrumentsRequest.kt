package api

import data.JsonModel

/** The saved-instruments request body: mappingId, flowId and sdkContext. */
class InstrumentsRequest : JsonModel()
