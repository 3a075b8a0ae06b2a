package it.selvitro.ncc.data

// Endpoint API del riassunto consuntivo del driver per un mese: GET
// /api/driver-app/drivers/{id}/consuntivo, con il mese passato come
// query parameter `month`.
suspend fun NccApi.driverConsuntivo(driverId: String, month: String): DriverConsuntivoResponse =
    request(
        path = "api/driver-app/drivers/$driverId/consuntivo",
        serializer = DriverConsuntivoResponse.serializer(),
        query = mapOf("month" to month),
    )
