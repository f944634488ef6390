package nl.telrovik.tv

/** De server weigert de koppeling of sessie (HTTP 401/403). */
class SyncAuthException(val code: Int) : Exception("Sync HTTP $code")
