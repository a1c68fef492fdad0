// A replacement of the app's backend for local runs and tests (stubs/): the standalone start.
// `mvn -B test-compile exec:java@stubs` runs this; it serves until the process is stopped.
package ru.ralmeno.stubs

fun main() {
    val stubs = Stubs().start()
    println("stubs: serving ${stubs.roles.size} hosts on 127.0.0.1 (hosts file and truststore in ${stubs.dir})")
    stubs.join()
}
