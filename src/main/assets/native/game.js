/*
 * The script that Session installs in the game page as window[slot]. go(id, name, args) starts a
 * command on the page's window.services, read(id) hands over its events and output since the last
 * read (in parts, done once finished, error when it failed), stop(runId) ends a tour's purchases.
 * The file is one expression whose value is that object.
 */
(() => {
  const S = window.services;
  const jobs = {};
  const stopped = new Set();
  const cache = {};
  const need = (value, text) => {
    if (!value) throw new Error(text);
    return value;
  };
  const id = (value, what) => need(Number.isInteger(value) && value > 0 && value, what + ' geçersiz');
  const ids = (list, what) => need(Array.isArray(list), what + ' geçersiz') && list.map((v) => id(v, what));
  const challenge = async (value) =>
    need((await S.SBC.sets()).flatMap((s) => s.challenges).find((c) => c.id === value), 'Görev bulunamadı.');
  const inClub = async (itemIds) => {
    const club = await S.Club.items('club');
    need(itemIds.every((i) => club.some((c) => c.id === i)), 'Kart kulüpte değil');
    return club;
  };

  // Buys each item at its lowest offer when that is at most maxBuy and within the budget left,
  // then sends it to the club or the transfer list, or lists it at its price plus profit %.
  async function buy(a, emit) {
    const items = need(Array.isArray(a.items) && a.items.length && a.items, 'Kart listesi boş');
    const destination = a.listNow ? 'list' : a.destination ?? 'club';
    need(['list', 'club', 'transfer'].includes(destination) && (destination !== 'list' || a.profit >= 0), 'Hedef geçersiz');
    const budget = a.budget ?? Infinity;
    need(budget >= 0, 'Bütçe geçersiz');
    const result = { bought: [], spent: 0, uncertain: false };
    for (const item of items) {
      if (stopped.has(a.runId)) {
        result.stopped = true;
        break;
      }
      const resourceId = id(item.resourceId, 'Kart');
      const offer = (await S.Market.search(resourceId))[0];
      if (!offer || offer.buyNow > Math.min(id(item.maxBuy, 'Azami fiyat'), budget - result.spent)) {
        emit({ type: 'skip', resourceId });
        continue;
      }
      let card;
      try {
        card = await S.Market.buy(offer.tradeId, offer.buyNow);
      } catch (e) {
        emit({ type: 'fail', resourceId, error: e.message });
        continue;
      }
      result.spent += offer.buyNow;
      result.bought.push({ resourceId, itemId: card.id, price: offer.buyNow });
      emit({ type: 'buy', resourceId, price: offer.buyNow });
      try {
        if (destination !== 'list') await S.Club.move(card.id, destination);
        else {
          const price = Math.round(offer.buyNow * (1 + a.profit / 100));
          await S.Market.list(card.id, price);
          emit({ type: 'list', itemId: card.id, price });
        }
      } catch (e) {
        // Bought but not placed: the caller can't be sure where the card is.
        result.uncertain = true;
        break;
      }
    }
    return result;
  }

  const commands = {
    readPersona: async () => {
      const user = S.User.getUser();
      return { ...user.getSelectedPersona(), coins: user.coins };
    },
    syncExtras: async () => ({
      coins: S.User.getUser().coins,
      club: (await S.Club.items('club')).length,
      transfer: (await S.Club.items('transfer')).length,
      unassigned: (await S.Club.items('unassigned')).length,
      objectives: (await S.Objectives.list()).filter((o) => o.progress < o.target).length,
    }),
    listTeamsInPage: async () => {
      const teams = {};
      for (const i of await S.Club.items('club')) teams[i.team] = (teams[i.team] ?? 0) + 1;
      return { teams };
    },
    readConceptPageInPage: async (a) => {
      const page = a.page ?? 0;
      need(Number.isInteger(page) && page >= 0, 'Sayfa geçersiz');
      const all = await S.Club.concept();
      return { page, items: all.slice(page * 20, page * 20 + 20), more: all.length > page * 20 + 20 };
    },
    fillSearchInPage: async (a) => {
      const criteria = {};
      for (const key of ['resourceId', 'name', 'minBuy', 'maxBuy']) if (a[key] !== undefined) criteria[key] = a[key];
      need(Object.keys(criteria).length, 'Arama boş');
      return { filled: await S.Market.criteria(criteria) };
    },
    readPileInPage: async (a) => ({ source: a.source ?? 'club', items: await S.Club.items(a.source ?? 'club') }),
    readSbcInPage: async () => ({ sets: await S.SBC.sets() }),
    placeSquadInPage: async (a) => {
      await S.SBC.place(id(a.challengeId, 'Görev'), ids(a.itemIds, 'Kart'));
      return { placed: a.itemIds.length };
    },
    clubSquadsInPage: async (a) => {
      if (a.kind !== 'write') return { squads: await S.Squads.list() };
      const squadId = id(a.squadId, 'Kadro');
      const itemIds = ids(a.itemIds, 'Kart');
      if (a.dryRun) await inClub(itemIds);
      else await S.Squads.save(squadId, itemIds);
      return { squadId, itemIds, saved: !a.dryRun };
    },
    squadMapInPage: async (a) => {
      const squad = need((await S.Squads.list()).find((s) => s.id === a.squadId), 'Kadro bulunamadı');
      const club = await S.Club.items('club');
      const slots = squad.itemIds.map((itemId, slot) => ({ slot, itemId, player: club.find((i) => i.id === itemId) ?? null }));
      return { squadId: squad.id, slots };
    },
    openSbcInPage: async (a) => {
      const c = (await S.SBC.sets()).flatMap((s) => s.challenges).find((x) => x.id === a.challengeId);
      if (!c) return { error: 'Görev bulunamadı.' };
      await S.SBC.open(c.id);
      if (a.collect) return { opened: c.id, done: c.done };
      if (c.done) return { warning: 'Görev zaten tamamlandı.' };
      return { opened: c.id, selected: (await S.SBC.select(a.selectIds ?? [])).length };
    },
    objectivesInPage: async () => ({ objectives: await S.Objectives.list() }),
    cacheMissingInPage: async (a) => {
      const c = await challenge(a.challengeId);
      const club = await S.Club.items('club');
      const candidates = club.filter((i) => i.rating >= c.minRating && !c.squad.includes(i.id)).map((i) => i.id);
      return (cache[c.id] = { challengeId: c.id, missing: c.size - c.squad.length, candidates });
    },
    submitSbcInPage: async (a) => ({ challengeId: a.challengeId, reward: await S.SBC.submit(id(a.challengeId, 'Görev')) }),
    buyMissingInPage: buy,
    transferActInPage: async (a, emit) => {
      const itemId = id(a.itemId, 'Kart');
      if (a.action === 'list') await S.Market.list(itemId, id(a.price, 'Fiyat'));
      else if (a.action === 'club') await S.Club.move(itemId, 'club');
      else throw new Error('İşlem geçersiz');
      emit({ type: a.action, itemId, price: a.price });
      return { itemId, action: a.action };
    },
    marketLowInPage: async (a) => {
      const offers = await S.Market.search(id(a.resourceId, 'Kart'));
      return { resourceId: a.resourceId, price: offers[0]?.buyNow ?? null, count: offers.length };
    },
    transferMetaInPage: async () => {
      const items = await S.Club.items('transfer');
      const listed = items.filter((i) => i.status === 'listed').length;
      return { total: items.length, listed, available: items.length - listed, capacity: 100 };
    },
  };

  return {
    go(jobId, name, args) {
      const job = (jobs[jobId] = { events: [], out: '', done: false });
      const emit = (event) => job.events.push(event);
      Promise.resolve()
        .then(() => need(commands[name], 'Bilinmeyen komut')(args?.[0] ?? {}, emit))
        .then(
          (value) => Object.assign(job, { out: JSON.stringify(value ?? null), done: true }),
          (e) => Object.assign(job, { error: String(e?.message ?? e), done: true }),
        );
    },
    // A large result leaves in parts of 1,000,000 characters, one a read.
    read(jobId) {
      const job = jobs[jobId];
      if (!job) return { events: [], done: true, error: 'Bilinmeyen iş' };
      const reply = { events: job.events.splice(0), done: false };
      if (job.error) Object.assign(reply, { error: job.error, done: true });
      else if (job.done) {
        reply.part = job.out.slice(0, 1e6);
        job.out = job.out.slice(1e6);
        reply.done = !job.out;
      }
      if (reply.done) delete jobs[jobId];
      return reply;
    },
    stop(runId) {
      stopped.add(runId);
    },
  };
})()
