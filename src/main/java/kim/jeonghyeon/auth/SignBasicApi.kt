/*
 * Signs a user up, in and out with a sign id and a plain password.
 */
package kim.jeonghyeon.auth

interface SignBasicApi {
    suspend fun signUp(signId: String, password: String, extra: String?)

    /**
     * @param authorization "Basic " + base64("signId:password")
     */
    suspend fun signIn(authorization: String)

    suspend fun signOut()
}
