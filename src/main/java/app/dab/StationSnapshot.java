package app.dab;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the lists it is given by reference; position is stored as passed, not derived from them.
 */
public final class StationSnapshot {
  public final List stations;
  public final List alternatives;
  public final int position;

  public StationSnapshot(List stations, ArrayList alternatives, int position) {
    this.stations = stations;
    this.alternatives = alternatives;
    this.position = position;
  }
}
