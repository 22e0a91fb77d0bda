package app.observe.status

/**
 * The kinds of observe task; [value] is what a client passes as `observeType`, and the scene name
 * of the task's settings in the basic observe config.
 */
enum class ObserveType(val value: String) {
    TYPE_PICKUP_CODE("pickup_code"),
    TYPE_TEAM_TALK_TAXI("teamtalk_taxi"),
    TYPE_AIR_TICKET_PRICE("flight"),
    TYPE_SPORT_EVENT("sport"),
}
