package it.selvitro.ncc.data

/**
 * One server for every call the app makes (API, signup, sign-in, routes): the JVM property
 * `ncc.server`, e.g. `-Dncc.server=http://127.0.0.1:8080` for the stand-in backend. Unset, each
 * client keeps its own address.
 */
val nccServer: String? get() = System.getProperty("ncc.server")
