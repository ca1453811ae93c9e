package models

import data.JsonModel

/** The user's data from the wallet app: { "mappingId": "<uid>" }. */
class MappingData : JsonModel()
