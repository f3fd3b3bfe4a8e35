// Stand-in for Yandex MapKit 1.x (not served by any registry): a map layer (scheme, satellite, hybrid).
// The stand-in draws no tiles, so a layer carries nothing.
package ru.yandex.yandexmapkit.map;

public class MapLayer {
}
