package app.dab;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the lists it is given by reference; count is stored as passed, not derived from them.
 */
public final class StationSnapshot {
  public final List stations;
  public final List alternatives;
  public final int count;

  public StationSnapshot(List stations, ArrayList alternatives, int count) {
    this.stations = stations;
    this.alternatives = alternatives;
    this.count = count;
  }
}
