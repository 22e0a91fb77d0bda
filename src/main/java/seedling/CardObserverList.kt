/*
 * Abstract card observer that also holds other observers in a list. addObserver appends without
 * checking for duplicates, and getObservers returns that same mutable list.
 */
package seedling

import com.oplus.pantanal.seedling.observer.ISeedlingCardObserver

abstract class CardObserverList : ISeedlingCardObserver {
  private val observers = mutableListOf<ISeedlingCardObserver>()

  fun getObservers(): List<ISeedlingCardObserver> {
    return observers
  }

  fun addObserver(observer: ISeedlingCardObserver) {
    observers.add(observer)
  }
}
