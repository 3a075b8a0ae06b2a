package it.selvitro.core.auth

enum class SignUpStart {
    /** Confirmation code dispatched. */
    CodeSent,
    /** GoTrue answered with its anti-enumeration shape (`identities: []`): an account for this
     *  email already exists. */
    AlreadyRegistered,
}
