package network

import data.JsonModel

/** One saved instrument as the backend sends it. */
class InstrumentNetwork : JsonModel()
