package app.dab;

/**
 * Where a station logo came from. The order matters: DabDatabase picks the folder under
 * files/logos by ordinal (mot, import, radiodns, web), and the name is what the logos table stores.
 */
public enum LogoType {
   MOT,
   IMPORT,
   RADIODNS,
   WEB
}
