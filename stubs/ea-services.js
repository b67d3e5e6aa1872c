/*
 * Stand-in for the EA web app's window.services, a game's server that can't be had here: only the
 * members that src/main/assets/native/game.js calls, over a small in-memory state that the calls
 * change. services() gives a fresh one.
 */
'use strict';
module.exports = function services() {
  const catalogue = [
    [101, 'Arda', 84, 'Galatasaray'], [102, 'Kerem', 82, 'Galatasaray'], [103, 'Hakan', 86, 'Inter'],
    [104, 'Ferdi', 81, 'Fenerbahçe'], [105, 'Orkun', 80, 'Fenerbahçe'], [106, 'Merih', 83, 'Juventus'],
  ].map(([resourceId, name, rating, team]) => ({ resourceId, name, rating, team }));
  let next = 1;
  const item = (resourceId) => ({ id: next++, ...catalogue.find((p) => p.resourceId === resourceId) });
  const piles = { club: [101, 102, 103].map(item), transfer: [], unassigned: [] };
  const market = [[104, 900], [104, 700], [105, 1200], [106, 400]]
    .map(([resourceId, buyNow], tradeId) => ({ tradeId: tradeId + 1, buyNow, item: item(resourceId) }));
  const user = { coins: 5000, getSelectedPersona: () => ({ id: 7, name: 'Oyuncu' }) };
  const sets = [{ id: 1, name: 'Lig', challenges: [{ id: 11, name: 'Başlangıç', size: 2, minRating: 82, reward: 500, squad: [], done: false }] }];
  const squads = [{ id: 1, name: 'Ana kadro', itemIds: [1, 2] }];
  const objectives = [{ id: 1, name: '2 kart al', progress: 0, target: 2 }];
  let criteria = {};
  let open = null;

  const fail = (text) => { throw new Error(text); };
  const where = (itemId) => Object.keys(piles).find((pile) => piles[pile].some((i) => i.id === itemId));
  const take = (itemId) => {
    const pile = piles[where(itemId) ?? fail('Kart yok: ' + itemId)];
    return pile.splice(pile.findIndex((i) => i.id === itemId), 1)[0];
  };
  const inClub = (itemId) => where(itemId) === 'club' || fail('Kart kulüpte değil: ' + itemId);
  const challenge = (id) => sets.flatMap((s) => s.challenges).find((c) => c.id === id) ?? fail('Görev yok: ' + id);
  const copy = (value) => JSON.parse(JSON.stringify(value));

  return {
    User: { getUser: () => user },
    Club: {
      items: async (pile) => copy(piles[pile] ?? fail('Yığın yok: ' + pile)),
      concept: async () => catalogue.filter((p) => !Object.values(piles).flat().some((i) => i.resourceId === p.resourceId)),
      move: async (itemId, pile) => { const to = piles[pile] ?? fail('Yığın yok: ' + pile); const { price, status, ...i } = take(itemId); to.push(i); },
    },
    Market: {
      search: async (resourceId) => market.filter((t) => t.item.resourceId === resourceId).sort((a, b) => a.buyNow - b.buyNow).map(copy),
      buy: async (tradeId, price) => {
        const index = market.findIndex((t) => t.tradeId === tradeId);
        if (index < 0) fail('İlan kalmadı');
        if (price < market[index].buyNow || price > user.coins) fail('Fiyat veya bakiye yetersiz');
        user.coins -= price;
        const bought = market.splice(index, 1)[0].item;
        piles.unassigned.push(bought);
        objectives[0].progress += 1;
        return copy(bought);
      },
      list: async (itemId, price) => { const i = take(itemId); piles.transfer.push({ ...i, price, status: 'listed' }); },
      criteria: async (value) => (criteria = { ...criteria, ...value }),
    },
    SBC: {
      sets: async () => copy(sets),
      open: async (id) => copy((open = challenge(id))),
      select: async (itemIds) => itemIds.filter((id) => open && where(id) === 'club'),
      place: async (id, itemIds) => { itemIds.forEach(inClub); challenge(id).squad = [...itemIds]; },
      submit: async (id) => {
        const c = challenge(id);
        const players = c.squad.map((itemId) => piles.club.find((i) => i.id === itemId));
        if (c.done || players.length !== c.size || players.some((p) => !p || p.rating < c.minRating)) fail('Kadro şartları karşılamıyor');
        c.squad.forEach(take);
        c.done = true;
        user.coins += c.reward;
        return c.reward;
      },
    },
    Objectives: { list: async () => copy(objectives) },
    Squads: {
      list: async () => copy(squads),
      save: async (id, itemIds) => { itemIds.forEach(inClub); (squads.find((s) => s.id === id) ?? fail('Kadro yok: ' + id)).itemIds = [...itemIds]; },
    },
  };
};
